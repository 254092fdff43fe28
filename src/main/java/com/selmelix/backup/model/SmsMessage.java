/*
 * Value object for one SMS, with a numeric id and type plus address, body and date strings; the
 * constructor fixes them, and the no-argument form leaves zeros and nulls.
 */
package com.selmelix.backup.model;

/**
 * 短信记录的实体类
 * 
 */
public class SmsMessage {
  private int id;
  private int type;
  private String address;
  private String body;
  private String date;


  public SmsMessage(){

  }
  public SmsMessage(int id,int type,String address,String body,String date){
    this.id=id;
    this.type=type;
    this.address=address;
    this.body=body;
    this.date=date;
  }

  public int getId()
  {
    return id;
  }
  public int getType()
  {
    return type;
  }
  public String getAddress()
  {
    return address;
  }
  public String getBody()
  {
    return body;
  }
  public String getDate()
  {
    return  date;
  }
}
