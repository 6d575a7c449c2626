package com.ixledex.math;

public class Quat {
}
