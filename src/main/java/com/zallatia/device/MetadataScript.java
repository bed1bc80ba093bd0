package com.zallatia.device;

/**
 * A script of metadata for the reader; IDT_Device only reserves room for some.
 */
public class MetadataScript {
}
