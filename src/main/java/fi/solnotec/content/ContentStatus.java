/*
 * Enumerates the outcomes of a content retrieval, each with a readable description that
 * ContentDownloader.getErrorMessage returns, with the HTTP status code appended for HTTP_ERROR.
 */
package fi.solnotec.content;

/** Content retrieval results */

public enum ContentStatus
{
   CANCELLED("Cancelled"),
   /**
    * Initial value of a downloader's result, before any outcome is recorded.
    */
   PENDING("Result pending"),
   OK("Content available"),
   UNDEFINED_URI("Empty URL"),
   INVALID_URI("Invalid URL"),
   HTTP_NOT_FOUND("HTTP error: not found (404)"),
   HTTP_ERROR("HTTP error"),
   CONNECTION_REFUSED("Connection refused"),
   CONNECTION_TIMEOUT("Connection timeout"),
   SOCKET_TIMEOUT("Socket timeout"),
   INVALID_RESPONSE_FORMAT("Invalid response format"),
   INVALID_RESPONSE_CONTENT("Invalid response content"),
   INTERNAL_ERROR("Unspecified internal error"),
   UNAUTHORIZED("Authorization error"),
   REMOTE_HOST_ERROR("Unspecified remote host error");
   
   //
   // Public data
   //
   
   public String description;
   
   //
   // Private methods
   //

   private ContentStatus(String description)
   {
     this.description = description;
   }
   
} // enum ContentStatus
