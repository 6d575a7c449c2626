package com.ixledex.math;

public class Interpolator {
}
