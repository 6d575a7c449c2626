package com.ixledex.math;

public class MathFuncDouble {
}
