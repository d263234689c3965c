/*
 * Binds the three API interfaces to their implementations, so that injected Api fields, such as
 * those in the gift screens, receive ApiImpl.
 */
package ru.ralvavio.iam;

import com.google.inject.AbstractModule;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiImpl;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiImpl;
import ru.ralvavio.iam.serverapi.ServerApiInternal;
import ru.ralvavio.iam.serverapi.ServerApiInternalImpl;

public class GuiceModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(ServerApiInternal.class).to(ServerApiInternalImpl.class);
    bind(ServerApi.class).to(ServerApiImpl.class);
    bind(Api.class).to(ApiImpl.class);
  }
}
