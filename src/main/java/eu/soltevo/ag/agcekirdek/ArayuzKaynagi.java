/*
 * Single-method callback returning a String, registered through Agcekirdek.arayuzKaynagiAyarla.
 */
package eu.soltevo.ag.agcekirdek;

public interface ArayuzKaynagi {
    String arayuzler();
}
