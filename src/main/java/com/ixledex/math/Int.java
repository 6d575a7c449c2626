package com.ixledex.math;

public class Int {
}
