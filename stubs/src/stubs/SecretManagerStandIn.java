/*
 * Stand-in for Google Secret Manager: AccessSecretVersion over gRPC with TLS on 127.0.0.2:443,
 * answering from secrets put in by a Java call, NOT_FOUND otherwise. Each secret has one version,
 * 1, which "latest" names. It is not the real service.
 */
package stubs;

import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.google.protobuf.ByteString;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import javax.net.ssl.KeyManagerFactory;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SecretManagerStandIn {
    private static final String SERVICE = "google.cloud.secretmanager.v1.SecretManagerService";

    /** How many AccessSecretVersion calls were answered or refused. */
    public final AtomicInteger accesses = new AtomicInteger();
    private final Map<String, ByteString> secrets = new ConcurrentHashMap<>();
    private Server server;

    public void put(String project, String secret, String data) {
        secrets.put(project + "/" + secret, ByteString.copyFromUtf8(data));
    }

    public void remove(String project, String secret) {
        secrets.remove(project + "/" + secret);
    }

    void start(KeyManagerFactory keys) throws IOException {
        MethodDescriptor<AccessSecretVersionRequest, AccessSecretVersionResponse> access =
                MethodDescriptor.<AccessSecretVersionRequest, AccessSecretVersionResponse>newBuilder()
                        .setType(MethodDescriptor.MethodType.UNARY)
                        .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "AccessSecretVersion"))
                        .setRequestMarshaller(ProtoUtils.marshaller(AccessSecretVersionRequest.getDefaultInstance()))
                        .setResponseMarshaller(ProtoUtils.marshaller(AccessSecretVersionResponse.getDefaultInstance()))
                        .build();
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.2", 443),
                        TlsServerCredentials.newBuilder().keyManager(keys.getKeyManagers()).build())
                .addService(ServerServiceDefinition.builder(SERVICE)
                        .addMethod(access, ServerCalls.asyncUnaryCall(this::access)).build())
                .build().start();
    }

    void stop() {
        server.shutdownNow();
    }

    /**
     * Unlike the real service, this stub checks no credentials sent with the call, and a name that
     * SecretVersionName cannot parse throws here instead of giving INVALID_ARGUMENT.
     */
    private void access(AccessSecretVersionRequest request, StreamObserver<AccessSecretVersionResponse> response) {
        accesses.incrementAndGet();
        SecretVersionName name = SecretVersionName.parse(request.getName());
        ByteString data = secrets.get(name.getProject() + "/" + name.getSecret());
        // The real service can hold many versions of a secret, and "latest" names the newest
        // enabled one; here each secret has only version 1, so any other version number gives
        // NOT_FOUND.
        if (data == null || !(name.getSecretVersion().equals("latest") || name.getSecretVersion().equals("1"))) {
            response.onError(Status.NOT_FOUND.withDescription("Secret Version [" + request.getName() + "] not found.").asRuntimeException());
            return;
        }
        response.onNext(AccessSecretVersionResponse.newBuilder()
                .setName(SecretVersionName.of(name.getProject(), name.getSecret(), "1").toString())
                .setPayload(SecretPayload.newBuilder().setData(data)).build());
        response.onCompleted();
    }
}
