package Zenrovik;

/**
 * The search's pending entry, which SearchScreen only tests and clears. It has no members.
 */
final class ContentEntry {
}
