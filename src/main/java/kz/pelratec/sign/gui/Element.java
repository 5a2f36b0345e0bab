/*
 * A base type that gives dialog elements a name and an add-allowed flag.
 */
package kz.pelratec.sign.gui;

public abstract class Element {
    abstract boolean isEnableAdd();
    abstract String getName();
}
