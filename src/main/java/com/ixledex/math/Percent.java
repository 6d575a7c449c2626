package com.ixledex.math;

public class Percent {
}
