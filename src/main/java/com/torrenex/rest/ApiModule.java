/*
 * Guice binding: any injection point that asks for DataService receives
 * ServiceLocator.DataServiceImpl.
 */
package com.torrenex.rest;

import com.google.inject.AbstractModule;
import com.torrenex.api.service.DataService;
import com.torrenex.api.service.ServiceLocator;

public class ApiModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(DataService.class).to(ServiceLocator.DataServiceImpl.class);
  }
}
