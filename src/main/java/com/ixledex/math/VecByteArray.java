package com.ixledex.math;

public final class VecByteArray {
}
