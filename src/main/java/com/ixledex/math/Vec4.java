package com.ixledex.math;

public class Vec4 {
}
