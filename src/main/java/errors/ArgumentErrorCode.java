/*
 * Reasons an argument was rejected, named in ArgumentException's message.
 */
package errors;

public enum ArgumentErrorCode {
    ProvidedContextIsNull,
    ListenerForSubscriptionMessagesNull,
    IncompleteSubscriberIdentificationInformation
}
