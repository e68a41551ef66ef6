/*
 * Energy kinds named as the pref_gas setting stores them, such as GAZOLE or ELEC.
 */
package net.elnevan.lapompe.enums;

/**
 * Types d'énergie que la préférence pref_gas enregistre : les carburants et l'électrique.
 */
public enum GasEnum {
  GAZOLE, SP95, SP98, E10, E85, GPLc, ELEC
}
