package com.telralix.cat.bomxray.jackson

/**
 * Marks the model types meant to be written out with Jackson.
 */
interface JacksonSerializable
