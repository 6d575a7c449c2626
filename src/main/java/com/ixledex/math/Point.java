package com.ixledex.math;

public class Point {
}
