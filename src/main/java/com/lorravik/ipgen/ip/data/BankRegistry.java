/*
 * Static, process-wide map from bank id to bank. Registering with a null id is silently ignored,
 * registering the same id twice throws, and lookup throws unless the id was registered first.
 * Entries are never removed.
 */
package com.lorravik.ipgen.ip.data;

import java.util.HashMap;

public class BankRegistry
{
    private static final HashMap<String, BankLike> bankMap = new HashMap<>();
    public static void Register(String id, BankLike bank)
    {
        if (id == null) return;
        if (bankMap.containsKey(id))
            throw new RuntimeException("Bank Id already registered : " + id);
        bankMap.put(id, bank);
    }
    public static BankLike getBank(String id)
    {
        if (id == null) throw new RuntimeException("Null bankId");
        if (!bankMap.containsKey(id))
            throw new RuntimeException("Requested bank-id is not declared yet. Please declare all refered-id before using them");
        return bankMap.get(id);
    }
}
