package com.zallatia.device;

/**
 * Options for icc_powerOnICC; the SDK reads none of them.
 */
public class PowerOnStructure {
}
