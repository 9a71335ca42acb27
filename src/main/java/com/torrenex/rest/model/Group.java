package com.torrenex.rest.model;

import com.common.annotation.Exported;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Exported name and pool indicator of a group.
 * 
 */
@XmlRootElement(name="group")
@Exported
public class Group {
  /**
   * The group's name.
   */
  @XmlAttribute
  public String name;
  
  /**
   * {@code true} if it is a member of a group pool.
   */
  @XmlAttribute
  public boolean pool;
  
  /**
   * Required for JAXB.
   */
  public Group() {
  }
  
  /**
   * Instantiates a new instance.
   * 
   * @param name the group's name
   * @param pool {@code true} if the group is a pool
   */
  public Group(String name, boolean pool) {
    // Both fields are public and carry XmlAttribute, so JAXB writes them as attributes of the
    // group element.
    this.name = name;
    this.pool = pool;
  }
  
  /**
   * Returns the group's name.
   * 
   * @return the name
   */
  public String toString() {
    // The text form is the bare name, so it is null when the no-argument constructor was used and
    // no name was set.
    return name;
  }
}
