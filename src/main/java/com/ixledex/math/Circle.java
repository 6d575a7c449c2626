package com.ixledex.math;

public class Circle {
}
