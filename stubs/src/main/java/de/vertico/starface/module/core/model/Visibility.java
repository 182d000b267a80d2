// Stand-in for the STARFACE module API: who sees a module function.
package de.vertico.starface.module.core.model;

public enum Visibility {
    Private
}
