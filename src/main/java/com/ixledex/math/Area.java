package com.ixledex.math;

public class Area {
}
