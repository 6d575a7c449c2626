package com.ixledex.math;

public interface ITransformable {
}
