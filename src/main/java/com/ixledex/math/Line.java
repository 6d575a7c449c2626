package com.ixledex.math;

public class Line {
}
