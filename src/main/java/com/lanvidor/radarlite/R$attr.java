package com.lanvidor.radarlite;

/**
 * No attribute resources are defined.
 */
public final class R$attr {}
