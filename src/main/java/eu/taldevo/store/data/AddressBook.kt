/*
 * Pairs a billing address with a shipping address.
 */
package eu.taldevo.store.data

data class AddressBook(val billing: Address, val shipping: Address)
