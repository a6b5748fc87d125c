// Calculator1: sum and scale of the input vector, and a greeting
var sum = 0;
for (var i = 0; i < V.length; i++) {
    sum += V[i];
}
Y = sum * X;
W = V.map(function (v) { return v * X; });
T = S + " from " + user + ", design " + id;
