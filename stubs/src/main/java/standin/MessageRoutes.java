// Stand-in for the host's message routes under /api: importing a message into a deployed channel
// (stored and processed, with its raw content), reading a stored message, and the highest message id.
package standin;

import com.solvelix.connect.donkey.model.message.Message;
import com.solvelix.connect.server.controllers.MessageController;

import java.util.HashSet;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/channels/{channelId}/messages")
@Produces(MediaType.APPLICATION_JSON)
public class MessageRoutes {

    /** The body is the raw message; the answer is the new message id. */
    @POST
    @Consumes(MediaType.WILDCARD)
    public Response importMessage(@PathParam("channelId") String channelId,
            @QueryParam("destinationMetaDataId") List<Integer> destinationMetaDataIds, String raw) {
        try {
            Message message = MessageController.getInstance().processMessage(channelId, raw, new HashSet<>(destinationMetaDataIds));
            return Response.ok(String.valueOf(message.getMessageId())).build();
        } catch (IllegalStateException | IllegalArgumentException refused) {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(refused.getMessage()).build();
        } catch (Exception e) {
            return Response.serverError().type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }
    }

    @GET
    @Path("maxMessageId")
    public String maxMessageId(@PathParam("channelId") String channelId) throws Exception {
        return String.valueOf(MessageController.getInstance().getMaxMessageId(channelId, true));
    }

    @GET
    @Path("{messageId: [0-9]{1,18}}")
    public Response message(@PathParam("channelId") String channelId, @PathParam("messageId") long messageId) throws Exception {
        Message message = MessageController.getInstance().getMessageContent(channelId, messageId, null);
        return message == null ? Response.status(Response.Status.NOT_FOUND).build()
            : Response.ok(MessageController.toJson(message, true).toString()).build();
    }
}
