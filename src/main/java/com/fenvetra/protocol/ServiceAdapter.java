package com.fenvetra.protocol;

/** TODO */
public class ServiceAdapter {
}
