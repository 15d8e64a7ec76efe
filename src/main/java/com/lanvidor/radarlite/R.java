package com.lanvidor.radarlite;

public final class R {}
