package com.fenvetra.protocol;

/** TODO */
public class PhpWebServiceDelegate {
}
