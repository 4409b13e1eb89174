package com.fenvetra.ee.controller;

/** TODO */
public class BackendDiscoveryDefaults {
}
