/*
 * One chat-thread message as parsed from JSON by ChatMessages. Java serialization of it also needs
 * TextMessage.Remote to be serializable.
 */
package com.galvevik.vera.core.models;

import java.io.Serializable;

public class ChatMessage implements Serializable {
  public String                 creationTimeStamp;
  /**
   * Strings initialized to "" keep that value when the JSON omits them, while fields with no
   * initializer, such as creationTimeStamp, stay null.
   */
  public String                 eventType            = "";
  public String                 historyID            = "";
  public boolean                isMessageContextHexatext=false;
  public String                 messageContent       = "";
  public String                 messageStatus        ;
  public boolean                notifySenderOnRead   = false;
  public String                 restUri              = "";
  public String                 smsChatType;
  public boolean                deleteOnRead         = false;
  public String                 enterpriseName;
  public String                 alias;
  public String                 threadID             = "";
  public TextMessage.Remote[]   remotes;
  public String                 internalAddressID;
  public String histType;
  
}
