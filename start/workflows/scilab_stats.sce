// Script of the Scilab node in scilab.xml: reads X, V, S and M, sets Y, N, T, W and P.
Y = X * sum(V);
N = size(V, "*");
T = convstr(S, "u") + " by " + user + " #" + string(id);
W = 2 * V + 1;
P = M * M';
