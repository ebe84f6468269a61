/*
 * Stand-in for ZBar's Symbol (net.sourceforge.zbar), see ImageScanner: one decoded code. Only the
 * members this project calls.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
