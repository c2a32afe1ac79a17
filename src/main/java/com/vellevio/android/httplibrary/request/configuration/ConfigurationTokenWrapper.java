package com.vellevio.android.httplibrary.request.configuration;

/**
 * The configuration JSON of a log-on answer together with the token of the same answer.
 */
public class ConfigurationTokenWrapper
{
   private final String configurationJson;
   private final String authToken;

   public ConfigurationTokenWrapper(String configurationJson, String authToken)
   {
      this.configurationJson = configurationJson;
      this.authToken = authToken;
   }

   public String getConfigurationJson()
   {
      return configurationJson;
   }

   public String getAuthToken()
   {
      return authToken;
   }
}
