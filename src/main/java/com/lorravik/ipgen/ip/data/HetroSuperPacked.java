/*
 * Holds four package-private BankLike references and has no behaviour.
 */
package com.lorravik.ipgen.ip.data;

public class HetroSuperPacked {
    BankLike bank1;
    BankLike bank2;
    BankLike bank3;
    BankLike bank4;
}
