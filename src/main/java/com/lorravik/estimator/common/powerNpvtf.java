/*
 * Package-private mutable holder that groups one Power.UnNormalized, a string-keyed map of them,
 * Voltage, Temperature and Frequency UnNormalized values, and two strings, all reached through
 * plain setters and getters.
 */
package com.lorravik.estimator.common;

import java.util.HashMap;
import java.util.Map;

class powerNpvtf {
  Power.UnNormalized _sp;
  /**
   * Starts as an empty map rather than null; putDp replaces any entry with the same key, and getDp
   * returns this same map, so callers' changes show up here.
   */
  Map<String, Power.UnNormalized> _dP = new HashMap<String, Power.UnNormalized>();
  Voltage.UnNormalized _v;
  Temperature.UnNormalized _t;
  Frequency.UnNormalized _f;
  String _pc;
  String _lib;

  void setSp(Power.UnNormalized _sp) {
    this._sp = _sp;
  }

  Power.UnNormalized getSp() {
    return _sp;
  }

  void putDp(String pc, Power.UnNormalized p) {
    this._dP.put(pc, p);
  }

  Map<String, Power.UnNormalized> getDp() {
    return _dP;
  }

  void setv(Voltage.UnNormalized _v) {
    this._v = _v;
  }

  Voltage.UnNormalized getv() {
    return _v;
  }

  void sett(Temperature.UnNormalized _t) {
    this._t = _t;
  }

  Temperature.UnNormalized gett() {
    return _t;
  }

  void setf(Frequency.UnNormalized _f) {
    this._f = _f;
  }

  Frequency.UnNormalized getf() {
    return _f;
  }

  void setpc(String _pc) {
    this._pc = _pc;
  }

  String getpc() {
    return _pc;
  }

  void setlib(String _lib) {
    this._lib = _lib;
  }

  String getlib() {
    return _lib;
  }
}
