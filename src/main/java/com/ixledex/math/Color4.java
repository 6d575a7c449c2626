package com.ixledex.math;

public class Color4 {
}
