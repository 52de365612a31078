/*
 * Declares an enum with the single constant ALMA.
 */
package hu.garvibex.ecoline.activities

enum class TestEnum {
    ALMA
}
