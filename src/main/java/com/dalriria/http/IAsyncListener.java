package com.dalriria.http;

// Marker interface for listeners of background operations
public interface IAsyncListener {
}
