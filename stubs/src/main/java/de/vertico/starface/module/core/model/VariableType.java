// Stand-in for the STARFACE module API: the type of a module variable.
package de.vertico.starface.module.core.model;

public enum VariableType {
    STRING
}
