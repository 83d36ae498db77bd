package com.fentario.work.push;

public final class R {
    private R() {}
}
