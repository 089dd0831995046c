/*
 * Holds push-topic records as fixed value pairs, which MessagingManager keeps in a list.
 */
package com.jalrafen.audiobible.messaging;

/**
 * The push topics a device is subscribed to.
 */
public class MessageTopics
{
    /**
     * Pairs the ARN of a topic with the ARN of the subscription to it; both are set once and only
     * read afterwards.
     */
    public static class Topic
    {
        private final String _topicARN;
        private final String _subscriptionARN;

        public Topic(String topicARN, String subscriptionARN)
        {
            _topicARN = topicARN;
            _subscriptionARN = subscriptionARN;
        }

        public String getTopicARN()
        {
            return _topicARN;
        }

        public String getSubscriptionARN()
        {
            return _subscriptionARN;
        }
    }
}
