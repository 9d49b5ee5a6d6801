// The media store stand-in: the npm package s3rver (S3 API on loopback), with one addition. The AWS
// S3 client signs uploads with Signature V4 and sends them in the aws-chunked encoding (each chunk
// framed as "<hex size>;chunk-signature=<sig>\r\n<bytes>\r\n"), which s3rver 3.7 stores as it comes;
// here such a body is stored as the bytes it carries.
// Usage: node media.js DIR PORT BUCKET
'use strict';
const { Transform } = require('stream');
const S3rver = require('s3rver');

const [directory, port, bucket] = process.argv.slice(2);
const server = new S3rver({ directory, port: Number(port), address: '127.0.0.1', silent: true, configureBuckets: [{ name: bucket }] });

// The chunks' bytes, without their framing.
function unchunk() {
  let input = Buffer.alloc(0), left = 0, skip = 0, end = false;
  return new Transform({
    transform(data, encoding, done) {
      input = Buffer.concat([input, data]);
      while (!end && input.length > 0) {
        if (skip > 0) {
          const n = Math.min(skip, input.length);
          input = input.subarray(n);
          skip -= n;
        } else if (left > 0) {
          const n = Math.min(left, input.length);
          this.push(input.subarray(0, n));
          input = input.subarray(n);
          left -= n;
          skip = left === 0 ? 2 : 0;
        } else {
          const line = input.indexOf('\r\n');
          if (line < 0) break;
          left = parseInt(input.toString('latin1', 0, line).split(';')[0], 16);
          input = input.subarray(line + 2);
          end = left === 0;
        }
      }
      done();
    },
  });
}

server.middleware.unshift(async (ctx, next) => {
  if (ctx.get('x-amz-content-sha256') === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD') {
    const req = ctx.req, pipe = req.pipe.bind(req);
    req.pipe = (destination, options) => pipe(unchunk()).pipe(destination, options);
    req.headers['content-length'] = req.headers['x-amz-decoded-content-length'];
  }
  await next();
});
server.run().then(() => console.log('media store on 127.0.0.1:' + port));
