/*
 * Singleton DiagnosticHelper set up with BasicLabelResolver for rendering labels.
 */
package com.telralix.cat.bomxray.java.asm

object BasicDiagnosticHelper : DiagnosticHelper(BasicLabelResolver)
