package app.chat;

/**
 * A value that is one name, made empty by createInstance.
 */
abstract class OneNameRecordBase extends ValueSubType {
}
