/**
 * Declares no requires and no exports.
 */
module spaceinvaders {
}
