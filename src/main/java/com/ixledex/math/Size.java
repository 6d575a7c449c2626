package com.ixledex.math;

public class Size {
}
