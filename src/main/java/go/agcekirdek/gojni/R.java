package go.agcekirdek.gojni;

public final class R {
    private R() {}
}
