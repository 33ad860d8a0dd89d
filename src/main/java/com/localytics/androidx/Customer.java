/*
 * Immutable customer profile made of an optional id, first name, last name, full name and email
 * address, assembled through the nested Builder. Builder setters accept null, store the value and
 * return the builder for chaining. build() copies the current builder fields into a new Customer,
 * so later setter calls leave customers that were already built unchanged. No field is validated
 * or derived: fullName is stored separately from firstName and lastName.
 */
package com.localytics.androidx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SDK(4.0)
public class Customer
{
    @Nullable
    private final String customerId;
    @Nullable
    private final String firstName;
    @Nullable
    private final String lastName;
    @Nullable
    private final String fullName;
    @Nullable
    private final String emailAddress;

    /**
     * Only Builder can call this constructor; each field is copied once and stays fixed
     * afterwards.
     */
    private Customer(@NonNull Builder builder)
    {
        customerId = builder.customerId;
        firstName = builder.firstName;
        lastName = builder.lastName;
        fullName = builder.fullName;
        emailAddress = builder.emailAddress;
    }

    @Nullable
    public String getCustomerId()
    {
        return customerId;
    }

    @Nullable
    public String getFirstName()
    {
        return firstName;
    }

    @Nullable
    public String getLastName()
    {
        return lastName;
    }

    @Nullable
    public String getFullName()
    {
        return fullName;
    }

    @Nullable
    public String getEmailAddress()
    {
        return emailAddress;
    }

    public static class Builder
    {
        /**
         * Every builder field starts as null, so any property never set is null on the built
         * Customer.
         */
        @Nullable
        private String customerId = null;
        @Nullable
        private String firstName = null;
        @Nullable
        private String lastName = null;
        @Nullable
        private String fullName = null;
        @Nullable
        private String emailAddress = null;

        @NonNull
        public Builder setCustomerId(@Nullable String customerId)
        {
            this.customerId = customerId;
            return this;
        }

        @NonNull
        public Builder setFirstName(@Nullable String firstName)
        {
            this.firstName = firstName;
            return this;
        }

        @NonNull
        public Builder setLastName(@Nullable String lastName)
        {
            this.lastName = lastName;
            return this;
        }

        @NonNull
        public Builder setFullName(@Nullable String fullName)
        {
            this.fullName = fullName;
            return this;
        }

        @NonNull
        public Builder setEmailAddress(@Nullable String emailAddress)
        {
            this.emailAddress = emailAddress;
            return this;
        }

        @NonNull
        public Customer build()
        {
            // The builder is not reset, so it can be reused or adjusted to build further customers
            // with the same remaining values.
            return new Customer(this);
        }

    }
}
