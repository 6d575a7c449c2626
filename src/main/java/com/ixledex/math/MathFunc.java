package com.ixledex.math;

public class MathFunc {
}
