package com.telralix.cat.bomxray.java.asm
