package com.telralix.cat.bomxray.skeleton

/**
 * The built body of a method.
 */
interface MethodBody
