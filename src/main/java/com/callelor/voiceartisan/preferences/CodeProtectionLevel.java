package com.callelor.voiceartisan.preferences;

/**
 * How the Python code of an exported VAD is protected.
 */
public enum CodeProtectionLevel {

    /** The Python code is only compiled. */
    Unprotected,

    /** The Python code is compiled and encrypted. */
    Encrypted
}
