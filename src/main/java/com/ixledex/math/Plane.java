package com.ixledex.math;

public class Plane {
}
