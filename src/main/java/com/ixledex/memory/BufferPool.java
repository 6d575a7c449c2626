package com.ixledex.memory;

public final class BufferPool {
}
