/*
 * Names the two token kinds; refresh state and stored tokens are kept per kind.
 */
package uk.valledor.corenetwork

enum class TokenType {
    APP,
    USER
}
