/*
 * Serialises session ids for the "session-id" spec as two 64-bit integers through
 * EncodedDataCodec, server instance first and then value. readUnchecked reads them back in the
 * same order and builds a SessionIdImpl.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser( valueType = InternalSessionId.class, spec = "session-id" )
public class SessionIdSerialiser extends AbstractSerialiser<InternalSessionId> {

   public SessionIdSerialiser() {
      super( InternalSessionId.class );
   }

   @Override
   public void write( OutputStream out, InternalSessionId value ) throws IOException {
      EncodedDataCodec.writeInt64( out, value.getServerInstance() );
      EncodedDataCodec.writeInt64( out, value.getValue() );
   }

   @Override
   public InternalSessionId readUnchecked( InputStream in ) throws IOException {
      // The read order must mirror write, or server instance and value would be silently swapped.
      long serverInstance = EncodedDataCodec.readInt64( in );
      long value = EncodedDataCodec.readInt64( in );

      return new SessionIdImpl( serverInstance, value );
   }

}
