/*
 * Holds a list of soapbox entries of any subtype plus mailbox strings.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.features.soapbox.SoapboxEntry;

import java.util.List;

public class UserGeneratedContentResponse
{
  public List<? extends SoapboxEntry> result;
  public List<String> mailboxes;
}
